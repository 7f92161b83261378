// Stand-in for Paper's DialogResponseView: the input values a dialog button sends back.
package io.papermc.paper.dialog;

import org.jspecify.annotations.Nullable;

public interface DialogResponseView {
    /** Null when there is no text input with that key. */
    @Nullable String getText(String key);

    /** Null when there is no boolean input with that key. */
    @Nullable Boolean getBoolean(String key);
}
