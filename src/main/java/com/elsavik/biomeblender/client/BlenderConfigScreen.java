/*
 * In-game editor for the blend settings, held as a JSON draft that is changed field by field and
 * written out only on Save. When a remote server is connected, the draft comes from the live
 * settings and is read-only. Otherwise it comes from the edit file, falling back to defaults and a
 * failed state when reading throws. Twelve keys are shown six per page: boolean keys flip in
 * place, while the two distance keys and the excluded-biome list open a nested value screen that
 * validates a copy of the draft before replacing it.
 */
package com.elsavik.biomeblender.client;

import com.elsavik.biomeblender.core.BlendSettings;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class BlenderConfigScreen extends Screen {
    /**
     * Order matters: page p shows KEYS[p*6] to KEYS[p*6+5], and the page toggle only switches
     * between 0 and 1, so exactly twelve keys fit.
     */
    private static final String[] KEYS = {"enabled","balancedDistance","fadeDistance","adaptiveSizing","trees","plants","ground","snow","ice","grassColors","foliageColors","excludedBiomes"};
    private final Screen parent; private final java.nio.file.Path path; private JsonObject draft; private int page; private boolean failed; private final boolean readOnly;
    /**
     * Read-only means a connection exists without an integrated server. Any exception while
     * reading or encoding sets failed, which disables every editing control.
     */
    public BlenderConfigScreen(Screen parent){super(Component.literal("Better Biome Blending settings")); this.parent=parent; this.path=com.elsavik.biomeblender.config.BlenderConfig.editFile(); var mc=Minecraft.getInstance(); this.readOnly=mc.getConnection()!=null&&mc.getSingleplayerServer()==null; try{this.draft=JsonParser.parseString(com.elsavik.biomeblender.config.BlenderConfig.encode(readOnly?BlendSettings.current():com.elsavik.biomeblender.config.BlenderConfig.read(path))).getAsJsonObject();}catch(Exception e){this.failed=true;this.draft=JsonParser.parseString(com.elsavik.biomeblender.config.BlenderConfig.encode(BlendSettings.DEFAULT)).getAsJsonObject();}}
    @Override protected void init(){int x=width/2-155; var label=button("Better Biome Blending settings ("+(page+1)+"/2)",x,12,310,b->{}); label.active=false;
        // Keys ending in Distance and excludedBiomes open a ValueScreen; every other key is
        // treated as a boolean, negated in the draft and relabelled in place without rebuilding
        // the widgets.
        for(int i=0;i<6;i++){String key=KEYS[page*6+i]; int y=40+i*24; var entry=button(label(key),x,y,310,b->{if(key.equals("excludedBiomes")||key.endsWith("Distance"))ScreenPlatform.show(new ValueScreen(this,key));else{draft.addProperty(key,!draft.get(key).getAsBoolean());b.setMessage(Component.literal(label(key)));}}); entry.active=!readOnly&&!failed; if(key.equals("excludedBiomes")) entry.setTooltip(Tooltip.create(Component.literal("Biomes that should not blend.")));}
        button(page==0?"Next page":"Previous page",x,188,150,b->{page=1-page;rebuildWidgets();});
        var reset=button("Reset to defaults",x+160,188,150,b->{draft=JsonParser.parseString(com.elsavik.biomeblender.config.BlenderConfig.encode(BlendSettings.DEFAULT)).getAsJsonObject();rebuildWidgets();}); reset.active=!readOnly&&!failed;
        var save=button(failed?"Could not read settings":readOnly?"Server controls settings":"Save",x,216,150,b->save()); save.active=!readOnly&&!failed; save.setTooltip(Tooltip.create(Component.literal("Changes apply when the world is reopened. Main-menu settings apply to new worlds.")));
        button("Cancel",x+160,216,150,b->onClose());}
    /**
     * Booleans show as ON or OFF, other primitives through getAsString and the biome list just as
     * Edit; the name part comes from the translation key.
     */
    private String label(String key){String value=key.equals("excludedBiomes")?"Edit":draft.get(key).isJsonPrimitive()&&draft.get(key).getAsJsonPrimitive().isBoolean()?(draft.get(key).getAsBoolean()?"ON":"OFF"):draft.get(key).getAsString(); return Component.translatable("biomeblender.configuration."+key).getString()+": "+value;}
    private Button button(String label,int x,int y,int w,Button.OnPress action){return addRenderableWidget(Button.builder(Component.literal(label),action).bounds(x,y,w,20).build());}
    /**
     * Decoding the draft before saving checks it first; on any exception the screen stays open
     * with failed set and its controls rebuilt disabled.
     */
    public void save(){try{com.elsavik.biomeblender.config.BlenderConfig.save(path,com.elsavik.biomeblender.config.BlenderConfig.decode(draft.toString()));onClose();}catch(Exception e){failed=true;rebuildWidgets();}}
    @Override public void onClose(){ScreenPlatform.show(parent);}
    private static final class ValueScreen extends Screen { private final BlenderConfigScreen parent; private final String key; private EditBox input;
        ValueScreen(BlenderConfigScreen parent,String key){super(Component.translatable("biomeblender.configuration."+key));this.parent=parent;this.key=key;} @Override protected void init(){int x=width/2-155;var titleButton=addRenderableWidget(Button.builder(title,b->{}).bounds(x,30,310,20).build());titleButton.active=false; input=addRenderableWidget(new EditBox(font,x,65,310,20,title)); input.setMaxLength(16000);
            input.setValue(key.equals("excludedBiomes")?String.join(", ",parent.draft.getAsJsonArray(key).asList().stream().map(JsonElement::getAsString).toList()):parent.draft.get(key).getAsString()); input.setTooltip(Tooltip.create(Component.literal(key.equals("excludedBiomes")?"Biomes that should not blend.":key.equals("balancedDistance")?"8 to 96 blocks":"8 to 64 blocks")));
            // Apply edits a deep copy and decodes it only as a check, so the parent draft changes
            // only when parsing and decoding succeed; on a RuntimeException the button text
            // reports the error instead. For the list, input "a, , b" becomes ["a","b"], since
            // blank pieces are dropped and the rest are trimmed.
            addRenderableWidget(Button.builder(Component.literal("Apply"),b->{try{var updated=parent.draft.deepCopy(); if(key.equals("excludedBiomes")){var ids=new JsonArray(); for(String id:input.getValue().split(",")) if(!id.isBlank())ids.add(id.trim()); updated.add(key,ids);} else updated.addProperty(key,Integer.parseInt(input.getValue().trim())); com.elsavik.biomeblender.config.BlenderConfig.decode(updated.toString()); parent.draft=updated; onClose();} catch(RuntimeException e){b.setMessage(Component.literal("Invalid value — try again"));}}).bounds(x,105,150,20).build());
            addRenderableWidget(Button.builder(Component.literal("Cancel"),b->onClose()).bounds(x+160,105,150,20).build()); setInitialFocus(input);}
        @Override public void onClose(){ScreenPlatform.show(parent);}}
}
