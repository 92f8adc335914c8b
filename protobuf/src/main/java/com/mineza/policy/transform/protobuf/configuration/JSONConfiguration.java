/*
 * How Protobuf is printed as JSON: the options of the JSON printer, each off unless set.
 */
package com.mineza.policy.transform.protobuf.configuration;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class JSONConfiguration {

    private boolean preservingProtoFieldNames;

    private boolean sortingMapKeys;

    private boolean omittingInsignificantWhitespace;
}
