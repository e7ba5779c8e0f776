// Stand-in for the APM agent (the host), which cannot be had here: a text value.
package valvadex.lang.value;

public class TextValue implements Value {

    public String value;

    public TextValue(String value) {
        this.value = value;
    }
}
