// Stand-in for the type DeleteClusterLinksResult of the vendor fork of kafka-clients, with only what
// functional.stubs.DelegateConfluentAdmin names. Not the real type: it has no members of its own.

package org.apache.kafka.clients.admin;

public class DeleteClusterLinksResult {
}
