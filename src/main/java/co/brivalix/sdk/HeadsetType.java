/*
 * Headset kinds, each carrying a public label equal to its constant name.
 */
package co.brivalix.sdk;

public enum HeadsetType {
    Oculus("Oculus"),
    Cardboard("Cardboard");


    HeadsetType(String label)
    {
        this.label = label;
    }
    public String label;
}
