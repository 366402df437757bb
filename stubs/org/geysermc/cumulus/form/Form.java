/* Stand-in for Cumulus' API (not served by any registry): only what CrossClaim calls. */
package org.geysermc.cumulus.form;

/** A Bedrock form that can be sent to a player. */
public interface Form {

    String title();
}
