/*
 * Hands out integers, which ProxyStream uses as local port numbers. Released values are reused
 * from a LIFO stack, and new values are counted up from 12808, so the first two calls return 12808
 * and 12809. All access locks on the stack.
 */
package co.brivalix.sdk.stream;

import java.util.Stack;

public class IdPool {
    private static final int INITIAL_ID = 12808;
    private static Stack<Integer> freeIds = new Stack<Integer>();
    private static int nextId;

    static {
        freeIds.push(INITIAL_ID);
        nextId = INITIAL_ID + 1;
    }

    private IdPool() {
    }

    public static int acquireId() {
        synchronized (freeIds) {
            if(freeIds.size() == 0) {
                return nextId++;
            } else {
                return freeIds.pop();
            }
        }
    }

    public static void releaseId(int id) {
        synchronized (freeIds) {
            freeIds.push(id);
        }
    }
}
