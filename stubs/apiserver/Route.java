// Stands in for the app's API server: one endpoint's handler.
package apiserver;

/** Answers one path; registered with ApiServer.route. */
public interface Route {
    Reply handle(Request request) throws Exception;
}
