package dalrarel.layout.label;

/**
 * The post-processing step of a {@link LabelLayouter}; another name for {@link Processor}.
 */
public interface Placement extends Processor {
}
