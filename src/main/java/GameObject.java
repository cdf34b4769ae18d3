/**
 * Type of Painter's currentItem, previousItem and nextItem; none of its members is used.
 */
final class GameObject {
}
