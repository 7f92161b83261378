// Stand-in for Paper's ConfirmationType: a dialog with a yes and a no button.
package io.papermc.paper.registry.data.dialog.type;

import io.papermc.paper.registry.data.dialog.ActionButton;

import java.util.List;

public record ConfirmationType(ActionButton yesButton, ActionButton noButton) implements DialogType {
    @Override
    public List<ActionButton> buttons() {
        return List.of(this.yesButton, this.noButton);
    }
}
