/*
 * A named route from sourcePort to targetPort; source 0 means any.
 */
package de.pelvavan.router;

public record RouteRule(String name, int sourcePort, int targetPort) {
}
