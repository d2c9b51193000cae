package javax.baja.util;

/**
 * IFuture is a handle to work posted for later processing, such as
 * an action posted to a component with BComponent.post.
 */
public interface IFuture
{
}
