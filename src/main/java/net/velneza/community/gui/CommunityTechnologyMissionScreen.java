/*
 * Reuses the community quest screen with its third constructor argument fixed to true.
 */
package net.velneza.community.gui;

import net.velneza.community.model.CommunityData;
import net.minecraft.class_437;

public final class CommunityTechnologyMissionScreen extends CommunityQuestScreen {
    public CommunityTechnologyMissionScreen(class_437 parent, CommunityData community) {
        super(parent, community, true);
    }
}
