// Stand-in for the platform's batch-fill row predicate.
package kd.bos.entity.datamodel.events;

@FunctionalInterface
public interface FillPredictor<T> {
    boolean test(T row);

    default FillPredictor<T> and(FillPredictor<? super T> other) {
        return row -> test(row) && other.test(row);
    }
}
