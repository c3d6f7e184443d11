/*
 * Stand-in for DanmakuFlameMaster (master.flame.danmaku), which no registry serves: only the
 * members that this project calls, written from its callers.
 */
package master.flame.danmaku.danmaku.model;

/**
 * A collection of danmakus in time order.
 */
public interface IDanmakus {

    boolean addItem(BaseDanmaku item);

    boolean isEmpty();

    /** Hands each danmaku in turn to the consumer, under the collection's lock. */
    void forEachSync(Consumer<? super BaseDanmaku> consumer);

    abstract class Consumer<Progress> {
        public static final int ACTION_CONTINUE = 0;
        public static final int ACTION_BREAK = 1;
        public static final int ACTION_REMOVE = 2;
        public static final int ACTION_REMOVE_AND_BREAK = 3;

        /** Returns one of the ACTION_ values. */
        public abstract int accept(Progress item);

        public void after() {
        }
    }

    abstract class DefaultConsumer<Progress> extends Consumer<Progress> {
    }
}
