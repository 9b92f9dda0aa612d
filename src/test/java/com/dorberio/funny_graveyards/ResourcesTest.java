/*
 * Checks that every translation key the mod uses is in the English language file, and that every
 * texture it refers to is packaged. Keys come from three places: a fixed list of block, item,
 * entity and GUI names; the values of two enums; and a regex scan of every Java source under
 * src/main/java. Textures come from the public fields of GraveGuiTextures and from texture
 * references in three model files. Each texture must open from the classpath, and the tombstone
 * blockstate file must exist.
 */
package com.dorberio.funny_graveyards;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorberio.funny_graveyards.client.screen.GraveGuiTextures;
import com.dorberio.funny_graveyards.grave.GraveKeyStatus;
import com.dorberio.funny_graveyards.photo.PhotoSizePreset;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceLocation;

import org.junit.jupiter.api.Test;

class ResourcesTest {
    /**
     * The literal must start with one of the listed prefixes plus ".funny_graveyards" and end on a
     * letter, digit or underscore before the closing quote. A literal ending in a dot, such as a
     * prefix that is later concatenated, therefore never matches. Keys built that way are added in
     * full from the fixed list and the enum loops. "block." and "item." are not among the
     * prefixes, so those keys are listed by hand.
     */
    private static final Pattern KEY = Pattern.compile("\"((?:itemGroup|key|screen|gui|message|tooltip|commands)\\.funny_graveyards[a-z0-9_.]*[a-z0-9_])\"");
    /**
     * Captures only block/ or item/ followed by lowercase letters and underscores, so a reference
     * with digits or a deeper folder is not collected.
     */
    private static final Pattern MODEL_TEXTURE = Pattern.compile("\"funny_graveyards:((?:block|item)/[a-z_]+)\"");

    /**
     * Uses getResourceAsStream, which returns null when the path is absent; the model and texture
     * checks assert on exactly that null.
     */
    private static InputStream resource(String path) {
        return ResourcesTest.class.getClassLoader().getResourceAsStream(path);
    }

    @Test
    void everyTranslationKeyAndTextureTheCodeNamesShipsWithTheMod() throws IOException, IllegalAccessException {
        String lang;
        try (InputStream in = resource("assets/funny_graveyards/lang/en_us.json")) {
            lang = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        List<String> keys = new ArrayList<>(List.of("block.funny_graveyards.death_tombstone", "item.funny_graveyards.memorial_photo",
                "item.funny_graveyards.grave_recovery_key", "entity.funny_graveyards.memorial_photo",
                "gui.funny_graveyards.deny_others", "gui.funny_graveyards.allow_others",
                "gui.funny_graveyards.access_preference.public", "gui.funny_graveyards.access_preference.private"));
        for (String state : new String[]{"processing", "available", "extracted", "failed", "empty"}) {
            keys.add("gui.funny_graveyards.photo_state." + state);
        }
        for (PhotoSizePreset preset : PhotoSizePreset.values()) {
            keys.add(preset.translationKey());
        }
        for (GraveKeyStatus status : GraveKeyStatus.values()) {
            keys.add("tooltip.funny_graveyards.grave_key_status." + status.name().toLowerCase(Locale.ROOT));
        }
        // The path is relative, so the test must run with the project root as its working
        // directory. It scans source text, not compiled classes.
        try (Stream<Path> sources = Files.walk(Path.of("src/main/java"))) {
            for (Path source : sources.filter(path -> path.toString().endsWith(".java")).toList()) {
                Matcher matcher = KEY.matcher(Files.readString(source));
                while (matcher.find()) {
                    keys.add(matcher.group(1));
                }
            }
        }
        for (String key : keys) {
            // This is a plain text search for the quoted key followed by a colon, not JSON
            // parsing. A key that appears only as a value does not count.
            assertTrue(lang.contains("\"" + key + "\":"), "missing translation " + key);
        }

        List<String> textures = new ArrayList<>();
        // getFields returns public fields only, each read with a null receiver. Every public field
        // must therefore be a static ResourceLocation, or the get or the cast throws.
        for (Field field : GraveGuiTextures.class.getFields()) {
            textures.add(((ResourceLocation) field.get(null)).getPath());
        }
        for (String model : new String[]{"block/death_tombstone", "item/memorial_photo", "item/grave_recovery_key"}) {
            try (InputStream in = resource("assets/funny_graveyards/models/" + model + ".json")) {
                assertNotNull(in, "missing model " + model);
                Matcher matcher = MODEL_TEXTURE.matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                while (matcher.find()) {
                    // A model reference names a path with no folder or extension. For example,
                    // "funny_graveyards:item/memorial_photo" becomes
                    // textures/item/memorial_photo.png under the mod's assets.
                    textures.add("textures/" + matcher.group(1) + ".png");
                }
            }
        }
        for (String texture : textures) {
            try (InputStream in = resource("assets/funny_graveyards/" + texture)) {
                assertNotNull(in, "missing texture " + texture);
            }
        }
        // The blockstate file is checked only for presence, not for content.
        assertNotNull(resource("assets/funny_graveyards/blockstates/death_tombstone.json"));
    }
}
