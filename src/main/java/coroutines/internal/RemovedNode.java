/*
 * Wraps a linked list node and prints it as Removed[node].
 */
package coroutines.internal;

final class RemovedNode {

    public final LinkedListNode node;

    public RemovedNode(LinkedListNode node) {
        this.node = node;
    }

    public String toString() {
        return "Removed[" + this.node + ']';
    }
}
