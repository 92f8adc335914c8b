// Stand-in for the Confluent schema registry client's schema reference (served by no registry here): a schema
// that another one imports, by name, subject and version.
package io.confluent.kafka.schemaregistry.client.rest.entities;

public record SchemaReference(String name, String subject, Integer version) {}
