// Stand-in of the platform, which can't be had: only what the redo module calls.
package mirevel.app;

/**
 * The type the app's transaction container is found under.
 */
public interface ITransContainer {
}
