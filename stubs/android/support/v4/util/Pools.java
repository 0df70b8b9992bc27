/* Stand-in for the support library's Pools (not served by Maven Central): a bounded pool of
 * reusable objects. Only the members the project calls. */
package android.support.v4.util;

public final class Pools {

    public interface Pool<T> {
        /** An object from the pool, or null when it is empty. */
        T acquire();

        /** Puts the object back; false when the pool is full. */
        boolean release(T instance);
    }

    public static class SimplePool<T> implements Pool<T> {
        private final Object[] pool;
        private int size;

        public SimplePool(int maxPoolSize) {
            if (maxPoolSize <= 0)
                throw new IllegalArgumentException("The max pool size must be > 0");
            pool = new Object[maxPoolSize];
        }

        @Override
        @SuppressWarnings("unchecked")
        public T acquire() {
            if (size == 0)
                return null;
            size--;
            T instance = (T) pool[size];
            pool[size] = null;
            return instance;
        }

        @Override
        public boolean release(T instance) {
            for (int i = 0; i < size; i++) {
                if (pool[i] == instance)
                    throw new IllegalStateException("Already in the pool!");
            }
            if (size == pool.length)
                return false;
            pool[size++] = instance;
            return true;
        }
    }
}
