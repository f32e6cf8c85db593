// Stand-in for the type AlterMirrorsRequest of the vendor fork of kafka-clients, with only what
// functional.stubs.DelegateConfluentAdmin names: the class and its nested Op type, both empty.

package org.apache.kafka.common.requests;

public class AlterMirrorsRequest {

    public static class Op {
    }
}
