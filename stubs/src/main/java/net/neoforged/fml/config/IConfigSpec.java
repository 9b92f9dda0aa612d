// Stand-in for the host API (Minecraft 1.21.1 / NeoForge), holding what funny_graveyards calls.
package net.neoforged.fml.config;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.UnmodifiableCommentedConfig;

public interface IConfigSpec {
    boolean isEmpty();

    boolean isCorrect(UnmodifiableCommentedConfig config);

    // Replaces missing, mistyped or out-of-range values by their defaults, drops unknown keys and
    // sets the comments; returns how many values it changed.
    int correct(CommentedConfig config);

    // Host form of acceptConfig: the spec's values now read from this (corrected) data.
    void acceptConfig(CommentedConfig config);
}
