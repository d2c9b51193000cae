package javax.baja.web;

/**
 * IWebEnv is the environment that a web operation is served in, as an
 * {@code IWebEnvProvider} hands it to the servlet that serves the operation.
 */
public interface IWebEnv
{
}
