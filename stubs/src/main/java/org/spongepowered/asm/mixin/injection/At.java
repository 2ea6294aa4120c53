// Stand-in for SpongePowered Mixin's @At (only what this mod's mixins use).
package org.spongepowered.asm.mixin.injection;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({})
@Retention(RetentionPolicy.CLASS)
public @interface At {
    /** Injection point: "HEAD", "TAIL" or "RETURN". */
    String value();
}
