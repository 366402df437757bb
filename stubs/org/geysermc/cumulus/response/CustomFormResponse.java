/* Stand-in for Cumulus' API (not served by any registry): only what CrossClaim calls. */
package org.geysermc.cumulus.response;

import java.util.List;

/**
 * The values a player entered on a custom form, one per component in form order: String for an
 * input, Integer for a dropdown, Float for a slider, Boolean for a toggle.
 */
public final class CustomFormResponse {

    private final List<Object> values;

    public CustomFormResponse(List<Object> values) {
        this.values = values;
    }

    public String asInput(int index) {
        return (String) values.get(index);
    }

    public int asDropdown(int index) {
        return ((Number) values.get(index)).intValue();
    }

    public float asSlider(int index) {
        return ((Number) values.get(index)).floatValue();
    }

    public boolean asToggle(int index) {
        return (Boolean) values.get(index);
    }

    @Override
    public String toString() {
        return "CustomFormResponse" + values;
    }
}
