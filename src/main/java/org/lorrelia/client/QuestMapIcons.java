package org.lorrelia.client;

/** Quest start icons (icon 4) drawn over the base map icons. */
public final class QuestMapIcons {
    public static final MapIconData.Icon[] ICONS = {
            new MapIconData.Icon(4, "The Lost Hen", 224, 446),
            new MapIconData.Icon(4, "Goblin Trouble", 150, 496),
    };

    private QuestMapIcons() {
    }
}
