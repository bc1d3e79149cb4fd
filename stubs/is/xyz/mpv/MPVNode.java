// Stand-in for libmpv's node value (see MPVLib.java): a string or an array of nodes.
package is.xyz.mpv;

public final class MPVNode {
    private final Object value;

    MPVNode(Object value) {
        this.value = value;
    }

    public MPVNode[] asArray() {
        return value instanceof MPVNode[] ? (MPVNode[]) value : null;
    }
}
