/*
 * Holds a name and prints it in angle brackets, as <name>.
 */
package coroutines.internal;

public final class NamedMarker {

    public final String name;

    public NamedMarker(String name) {
        this.name = name;
    }

    public String toString() {
        return '<' + this.name + '>';
    }
}
