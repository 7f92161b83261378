// Stand-in for Paper's NoticeType: a dialog with a single button.
package io.papermc.paper.registry.data.dialog.type;

import io.papermc.paper.registry.data.dialog.ActionButton;

import java.util.List;

public record NoticeType(ActionButton action) implements DialogType {
    @Override
    public List<ActionButton> buttons() {
        return List.of(this.action);
    }
}
