/*
 * Holds the scene URL and scene name of a BrivalixScene extension, each read in the constructor as
 * the trimmed text of its child element, or null when that element is absent.
 */
package co.brivalix.vast.extensions;

import org.w3c.dom.Node;

/**
 * The BrivalixScene extension: the scene file to show the ad in, and the name it is cached under.
 */
public class BrivalixSceneEvent extends Extension {
    public String sceneUrl;
    public String sceneName;

    public BrivalixSceneEvent(Node xml) {
        super(xml);
        this.sceneUrl = childText(xml, "SceneURL");
        this.sceneName = childText(xml, "SceneName");
    }
}
