// Stand-in for the gateway's secret field kinds.
package io.gravitee.secrets.api.el;

public enum FieldKind {
    GENERIC,
    PASSWORD
}
