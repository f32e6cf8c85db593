// Stand-in for the type ConfluentAdmin of the vendor fork of kafka-clients, with only what
// functional.stubs.DelegateConfluentAdmin names: the methods it overrides beyond Apache
// kafka-clients 2.6.3's Admin, with the signatures it overrides them with.

package org.apache.kafka.clients.admin;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.acl.AclBinding;
import org.apache.kafka.common.acl.AclBindingFilter;
import org.apache.kafka.common.requests.AlterMirrorsRequest;
import org.apache.kafka.common.requests.NewClusterLink;

public interface ConfluentAdmin extends Admin {

    ReplicaStatusResult replicaStatus(Set<TopicPartition> partitions, ReplicaStatusOptions options);

    CreateAclsResult createCentralizedAcls(Collection<AclBinding> acls, CreateAclsOptions options,
                                           String expectedClusterId, int brokerId);

    DeleteAclsResult deleteCentralizedAcls(Collection<AclBindingFilter> filters, DeleteAclsOptions options,
                                           String expectedClusterId, int brokerId);

    RemoveBrokersResult removeBrokers(List<Integer> brokers, RemoveBrokersOptions options);

    DescribeBrokerRemovalsResult describeBrokerRemovals(DescribeBrokerRemovalsOptions options);

    CreateClusterLinksResult createClusterLinks(Collection<NewClusterLink> clusterLinks,
                                                CreateClusterLinksOptions options);

    ListClusterLinksResult listClusterLinks(ListClusterLinksOptions options);

    DeleteClusterLinksResult deleteClusterLinks(Collection<String> linkNames, DeleteClusterLinksOptions options);

    AlterMirrorsResult alterMirrors(List<AlterMirrorsRequest.Op> ops, AlterMirrorsOptions options);
}
