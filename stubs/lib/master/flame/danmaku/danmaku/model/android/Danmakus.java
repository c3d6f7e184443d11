/*
 * Stand-in for DanmakuFlameMaster (master.flame.danmaku), which no registry serves: only the
 * members that this project calls, written from its callers.
 */
package master.flame.danmaku.danmaku.model.android;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import master.flame.danmaku.danmaku.model.BaseDanmaku;
import master.flame.danmaku.danmaku.model.IDanmakus;

/**
 * Danmakus kept in order of time, then index; equal ones keep the order they were added in.
 */
public class Danmakus implements IDanmakus {
    private final List<BaseDanmaku> items = new ArrayList<>();

    public Danmakus() {
    }

    /** The sort type is kept for the library's callers; this collection always sorts by time. */
    public Danmakus(int sortType) {
    }

    @Override
    public synchronized boolean addItem(BaseDanmaku item) {
        if (item == null) {
            return false;
        }
        int at = items.size();
        while (at > 0 && isAfter(items.get(at - 1), item)) {
            at--;
        }
        items.add(at, item);
        return true;
    }

    private static boolean isAfter(BaseDanmaku a, BaseDanmaku b) {
        return a.getActualTime() != b.getActualTime() ? a.getActualTime() > b.getActualTime() : a.index > b.index;
    }

    @Override
    public synchronized boolean isEmpty() {
        return items.isEmpty();
    }

    @Override
    public synchronized void forEachSync(Consumer<? super BaseDanmaku> consumer) {
        for (Iterator<BaseDanmaku> it = items.iterator(); it.hasNext(); ) {
            int action = consumer.accept(it.next());
            if (action == Consumer.ACTION_REMOVE || action == Consumer.ACTION_REMOVE_AND_BREAK) {
                it.remove();
            }
            if (action == Consumer.ACTION_BREAK || action == Consumer.ACTION_REMOVE_AND_BREAK) {
                break;
            }
        }
        consumer.after();
    }
}
