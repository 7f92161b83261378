// Stand-in for Paper's TextDialogInput: a text field with an initial value and a length limit.
package io.papermc.paper.registry.data.dialog.input;

import net.kyori.adventure.text.Component;

import org.jspecify.annotations.Nullable;

public record TextDialogInput(String key, Component label, String initial, int maxLength, int width, boolean labelVisible,
                              @Nullable MultilineOptions multiline) implements DialogInput {

    public record MultilineOptions(@Nullable Integer maxLines, @Nullable Integer height) {
        public static MultilineOptions create(final @Nullable Integer maxLines, final @Nullable Integer height) {
            return new MultilineOptions(maxLines, height);
        }
    }

    public static final class Builder {
        private final String key;
        private final Component label;
        private String initial = "";
        private int maxLength = 32;
        private int width = 200;
        private boolean labelVisible = true;
        private @Nullable MultilineOptions multiline;

        Builder(final String key, final Component label) {
            this.key = key;
            this.label = label;
        }

        public Builder initial(final String initial) {
            this.initial = initial;
            return this;
        }

        public Builder maxLength(final int maxLength) {
            this.maxLength = maxLength;
            return this;
        }

        public Builder width(final int width) {
            this.width = width;
            return this;
        }

        public Builder labelVisible(final boolean labelVisible) {
            this.labelVisible = labelVisible;
            return this;
        }

        public Builder multiline(final @Nullable MultilineOptions multiline) {
            this.multiline = multiline;
            return this;
        }

        public TextDialogInput build() {
            return new TextDialogInput(this.key, this.label, this.initial, this.maxLength, this.width, this.labelVisible, this.multiline);
        }
    }
}
