/*
 * Implements ConfluentAdmin by forwarding each overridden call, with its arguments unchanged, to a
 * wrapped ConfluentAdmin and returning that instance's result as is. The wrapped instance lives in
 * one mutable field that is set at construction and can be replaced through setDelegate. Every
 * forwarding method reads that field at the moment of the call, so a swap affects only later
 * calls; results already handed out stay tied to the instance that produced them. The constructor
 * is protected, so the class is built only by subclasses or same-package code, which can override
 * single operations and reach the current target through delegate().
 */
package functional.stubs;

import java.time.Duration;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.kafka.clients.admin.AlterClientQuotasOptions;
import org.apache.kafka.clients.admin.AlterClientQuotasResult;
import org.apache.kafka.clients.admin.AlterConfigOp;
import org.apache.kafka.clients.admin.AlterConfigsOptions;
import org.apache.kafka.clients.admin.AlterConfigsResult;
import org.apache.kafka.clients.admin.AlterConsumerGroupOffsetsOptions;
import org.apache.kafka.clients.admin.AlterConsumerGroupOffsetsResult;
import org.apache.kafka.clients.admin.AlterMirrorsOptions;
import org.apache.kafka.clients.admin.AlterMirrorsResult;
import org.apache.kafka.clients.admin.AlterPartitionReassignmentsOptions;
import org.apache.kafka.clients.admin.AlterPartitionReassignmentsResult;
import org.apache.kafka.clients.admin.AlterReplicaLogDirsOptions;
import org.apache.kafka.clients.admin.AlterReplicaLogDirsResult;
import org.apache.kafka.clients.admin.Config;
import org.apache.kafka.clients.admin.ConfluentAdmin;
import org.apache.kafka.clients.admin.CreateAclsOptions;
import org.apache.kafka.clients.admin.CreateAclsResult;
import org.apache.kafka.clients.admin.CreateClusterLinksOptions;
import org.apache.kafka.clients.admin.CreateClusterLinksResult;
import org.apache.kafka.clients.admin.CreateDelegationTokenOptions;
import org.apache.kafka.clients.admin.CreateDelegationTokenResult;
import org.apache.kafka.clients.admin.CreatePartitionsOptions;
import org.apache.kafka.clients.admin.CreatePartitionsResult;
import org.apache.kafka.clients.admin.CreateTopicsOptions;
import org.apache.kafka.clients.admin.CreateTopicsResult;
import org.apache.kafka.clients.admin.DeleteAclsOptions;
import org.apache.kafka.clients.admin.DeleteAclsResult;
import org.apache.kafka.clients.admin.DeleteClusterLinksOptions;
import org.apache.kafka.clients.admin.DeleteClusterLinksResult;
import org.apache.kafka.clients.admin.DeleteConsumerGroupOffsetsOptions;
import org.apache.kafka.clients.admin.DeleteConsumerGroupOffsetsResult;
import org.apache.kafka.clients.admin.DeleteConsumerGroupsOptions;
import org.apache.kafka.clients.admin.DeleteConsumerGroupsResult;
import org.apache.kafka.clients.admin.DeleteRecordsOptions;
import org.apache.kafka.clients.admin.DeleteRecordsResult;
import org.apache.kafka.clients.admin.DeleteTopicsOptions;
import org.apache.kafka.clients.admin.DeleteTopicsResult;
import org.apache.kafka.clients.admin.DescribeAclsOptions;
import org.apache.kafka.clients.admin.DescribeAclsResult;
import org.apache.kafka.clients.admin.DescribeBrokerRemovalsOptions;
import org.apache.kafka.clients.admin.DescribeBrokerRemovalsResult;
import org.apache.kafka.clients.admin.DescribeClientQuotasOptions;
import org.apache.kafka.clients.admin.DescribeClientQuotasResult;
import org.apache.kafka.clients.admin.DescribeClusterOptions;
import org.apache.kafka.clients.admin.DescribeClusterResult;
import org.apache.kafka.clients.admin.DescribeConfigsOptions;
import org.apache.kafka.clients.admin.DescribeConfigsResult;
import org.apache.kafka.clients.admin.DescribeConsumerGroupsOptions;
import org.apache.kafka.clients.admin.DescribeConsumerGroupsResult;
import org.apache.kafka.clients.admin.DescribeDelegationTokenOptions;
import org.apache.kafka.clients.admin.DescribeDelegationTokenResult;
import org.apache.kafka.clients.admin.DescribeLogDirsOptions;
import org.apache.kafka.clients.admin.DescribeLogDirsResult;
import org.apache.kafka.clients.admin.DescribeReplicaLogDirsOptions;
import org.apache.kafka.clients.admin.DescribeReplicaLogDirsResult;
import org.apache.kafka.clients.admin.DescribeTopicsOptions;
import org.apache.kafka.clients.admin.DescribeTopicsResult;
import org.apache.kafka.clients.admin.ElectLeadersOptions;
import org.apache.kafka.clients.admin.ElectLeadersResult;
import org.apache.kafka.clients.admin.ExpireDelegationTokenOptions;
import org.apache.kafka.clients.admin.ExpireDelegationTokenResult;
import org.apache.kafka.clients.admin.ListClusterLinksOptions;
import org.apache.kafka.clients.admin.ListClusterLinksResult;
import org.apache.kafka.clients.admin.ListConsumerGroupOffsetsOptions;
import org.apache.kafka.clients.admin.ListConsumerGroupOffsetsResult;
import org.apache.kafka.clients.admin.ListConsumerGroupsOptions;
import org.apache.kafka.clients.admin.ListConsumerGroupsResult;
import org.apache.kafka.clients.admin.ListOffsetsOptions;
import org.apache.kafka.clients.admin.ListOffsetsResult;
import org.apache.kafka.clients.admin.ListPartitionReassignmentsOptions;
import org.apache.kafka.clients.admin.ListPartitionReassignmentsResult;
import org.apache.kafka.clients.admin.ListTopicsOptions;
import org.apache.kafka.clients.admin.ListTopicsResult;
import org.apache.kafka.clients.admin.NewPartitionReassignment;
import org.apache.kafka.clients.admin.NewPartitions;
import org.apache.kafka.clients.admin.NewTopic;
import org.apache.kafka.clients.admin.OffsetSpec;
import org.apache.kafka.clients.admin.RecordsToDelete;
import org.apache.kafka.clients.admin.RemoveBrokersOptions;
import org.apache.kafka.clients.admin.RemoveBrokersResult;
import org.apache.kafka.clients.admin.RemoveMembersFromConsumerGroupOptions;
import org.apache.kafka.clients.admin.RemoveMembersFromConsumerGroupResult;
import org.apache.kafka.clients.admin.RenewDelegationTokenOptions;
import org.apache.kafka.clients.admin.RenewDelegationTokenResult;
import org.apache.kafka.clients.admin.ReplicaStatusOptions;
import org.apache.kafka.clients.admin.ReplicaStatusResult;
import org.apache.kafka.clients.consumer.OffsetAndMetadata;
import org.apache.kafka.common.ElectionType;
import org.apache.kafka.common.Metric;
import org.apache.kafka.common.MetricName;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.TopicPartitionReplica;
import org.apache.kafka.common.acl.AclBinding;
import org.apache.kafka.common.acl.AclBindingFilter;
import org.apache.kafka.common.config.ConfigResource;
import org.apache.kafka.common.quota.ClientQuotaAlteration;
import org.apache.kafka.common.quota.ClientQuotaFilter;
import org.apache.kafka.common.requests.AlterMirrorsRequest;
import org.apache.kafka.common.requests.NewClusterLink;

public class DelegateConfluentAdmin implements ConfluentAdmin {
    /**
     * Not final, because setDelegate may replace it after construction; nothing here checks it for
     * null, so with a null target every forwarded call throws NullPointerException.
     */
    private ConfluentAdmin delegate;

    /**
     * Stores the given instance without copying or checking it; passing null is workable only if
     * setDelegate runs before the first forwarded call.
     */
    protected DelegateConfluentAdmin(ConfluentAdmin delegate) {
        this.delegate = delegate;
    }

    /**
     * Redirects all later calls to the new target. The field is neither volatile nor guarded by a
     * lock, so a swap made on one thread is not guaranteed to be seen by calls on another thread.
     */
    protected void setDelegate(ConfluentAdmin delegate) {
        this.delegate = delegate;
    }

    /**
     * Returns the current target so a subclass can still reach the real operation after overriding
     * the forwarding method for it here.
     */
    protected ConfluentAdmin delegate() {
        return delegate;
    }

    /**
     * Closes only the instance held at this moment, with the same timeout; an instance replaced
     * earlier through setDelegate is not closed by this call.
     */
    @Override
    public void close(Duration timeout) {
        delegate.close(timeout);
    }

    /**
     * The result and its futures come straight from the wrapped admin; this layer adds no
     * validation, retries or error mapping, so per-topic failures surface exactly as the target
     * reports them.
     */
    @Override
    public CreateTopicsResult createTopics(final Collection<NewTopic> newTopics, final CreateTopicsOptions options) {
        return this.delegate.createTopics(newTopics, options);
    }

    /**
     * The name collection is passed by reference, so empty or duplicate entries reach the target
     * unchanged.
     */
    @Override
    public DeleteTopicsResult deleteTopics(final Collection<String> topicNames, final DeleteTopicsOptions options) {
        return this.delegate.deleteTopics(topicNames, options);
    }

    /**
     * With swapped targets, the listing reflects whichever admin is current when this runs, not
     * the one used at construction.
     */
    @Override
    public ListTopicsResult listTopics(final ListTopicsOptions options) {
        return this.delegate.listTopics(options);
    }

    @Override
    public DescribeTopicsResult describeTopics(final Collection<String> topicNames, final DescribeTopicsOptions options) {
        return this.delegate.describeTopics(topicNames, options);
    }

    /**
     * Cluster metadata comes from the current target; after a swap, later calls can describe a
     * different cluster.
     */
    @Override
    public DescribeClusterResult describeCluster(final DescribeClusterOptions options) {
        return this.delegate.describeCluster(options);
    }

    @Override
    public DescribeAclsResult describeAcls(final AclBindingFilter filter, final DescribeAclsOptions options) {
        return this.delegate.describeAcls(filter, options);
    }

    /**
     * ACL bindings are forwarded as given; any rejection shows up only in the returned result.
     */
    @Override
    public CreateAclsResult createAcls(final Collection<AclBinding> acls, final CreateAclsOptions options) {
        return this.delegate.createAcls(acls, options);
    }

    @Override
    public DeleteAclsResult deleteAcls(final Collection<AclBindingFilter> filters, final DeleteAclsOptions options) {
        return this.delegate.deleteAcls(filters, options);
    }

    /**
     * Resources and options pass through untouched, including any include-synonyms or
     * documentation flags set on the options.
     */
    @Override
    public DescribeConfigsResult describeConfigs(final Collection<ConfigResource> configResources, final DescribeConfigsOptions options) {
        return this.delegate.describeConfigs(configResources, options);
    }

    /**
     * The whole-config variant, kept alongside the incremental one below; both forward their maps
     * by reference without copying.
     */
    @Override
    public AlterConfigsResult alterConfigs(final Map<ConfigResource, Config> configs, final AlterConfigsOptions options) {
        return this.delegate.alterConfigs(configs, options);
    }

    /**
     * Each resource maps to a collection of operations, forwarded as is; the order within each
     * collection is whatever the caller supplied.
     */
    @Override
    public AlterConfigsResult incrementalAlterConfigs(final Map<ConfigResource, Collection<AlterConfigOp>> configs, final AlterConfigsOptions options) {
        return this.delegate.incrementalAlterConfigs(configs, options);
    }

    /**
     * Replica-to-directory assignments pass through unchanged; the target decides how to handle
     * unknown brokers or directories.
     */
    @Override
    public AlterReplicaLogDirsResult alterReplicaLogDirs(final Map<TopicPartitionReplica, String> replicaAssignment, final AlterReplicaLogDirsOptions options) {
        return this.delegate.alterReplicaLogDirs(replicaAssignment, options);
    }

    @Override
    public DescribeLogDirsResult describeLogDirs(final Collection<Integer> brokers, final DescribeLogDirsOptions options) {
        return this.delegate.describeLogDirs(brokers, options);
    }

    @Override
    public DescribeReplicaLogDirsResult describeReplicaLogDirs(final Collection<TopicPartitionReplica> replicas, final DescribeReplicaLogDirsOptions options) {
        return this.delegate.describeReplicaLogDirs(replicas, options);
    }

    /**
     * Keys are topic names and values carry the new partition counts; both are forwarded without
     * checks, so a count that does not increase is left for the target to reject.
     */
    @Override
    public CreatePartitionsResult createPartitions(final Map<String, NewPartitions> newPartitions, final CreatePartitionsOptions options) {
        return this.delegate.createPartitions(newPartitions, options);
    }

    /**
     * Deletion offsets per partition are handed over as given; this method performs no range
     * check.
     */
    @Override
    public DeleteRecordsResult deleteRecords(final Map<TopicPartition, RecordsToDelete> recordsToDelete, final DeleteRecordsOptions options) {
        return this.delegate.deleteRecords(recordsToDelete, options);
    }

    @Override
    public CreateDelegationTokenResult createDelegationToken(final CreateDelegationTokenOptions options) {
        return this.delegate.createDelegationToken(options);
    }

    /**
     * The HMAC array is passed by reference and not copied here, so the caller should not change
     * it until the target has read it.
     */
    @Override
    public RenewDelegationTokenResult renewDelegationToken(final byte[] hmac, final RenewDelegationTokenOptions options) {
        return this.delegate.renewDelegationToken(hmac, options);
    }

    /**
     * Same pass-through of the HMAC array as the renew call; expiry options are forwarded as
     * given.
     */
    @Override
    public ExpireDelegationTokenResult expireDelegationToken(final byte[] hmac, final ExpireDelegationTokenOptions options) {
        return this.delegate.expireDelegationToken(hmac, options);
    }

    @Override
    public DescribeDelegationTokenResult describeDelegationToken(final DescribeDelegationTokenOptions options) {
        return this.delegate.describeDelegationToken(options);
    }

    /**
     * Group ids pass through in the caller's collection; duplicates are not removed here.
     */
    @Override
    public DescribeConsumerGroupsResult describeConsumerGroups(final Collection<String> groupIds, final DescribeConsumerGroupsOptions options) {
        return this.delegate.describeConsumerGroups(groupIds, options);
    }

    @Override
    public ListConsumerGroupsResult listConsumerGroups(final ListConsumerGroupsOptions options) {
        return this.delegate.listConsumerGroups(options);
    }

    /**
     * Takes a single group id and forwards it unchanged, along with its options.
     */
    @Override
    public ListConsumerGroupOffsetsResult listConsumerGroupOffsets(final String groupId, final ListConsumerGroupOffsetsOptions options) {
        return this.delegate.listConsumerGroupOffsets(groupId, options);
    }

    @Override
    public DeleteConsumerGroupsResult deleteConsumerGroups(final Collection<String> groupIds, final DeleteConsumerGroupsOptions options) {
        return this.delegate.deleteConsumerGroups(groupIds, options);
    }

    /**
     * The partition set is forwarded as given; an empty set reaches the target unchanged.
     */
    @Override
    public DeleteConsumerGroupOffsetsResult deleteConsumerGroupOffsets(final String groupId, final Set<TopicPartition> partitions, final DeleteConsumerGroupOffsetsOptions options) {
        return this.delegate.deleteConsumerGroupOffsets(groupId, partitions, options);
    }

    /**
     * Election type and partitions go through unchanged.
     */
    @Override
    public ElectLeadersResult electLeaders(final ElectionType electionType, final Set<TopicPartition> topicPartitions, final ElectLeadersOptions options) {
        return this.delegate.electLeaders(electionType, topicPartitions, options);
    }

    /**
     * An empty Optional value in the map is forwarded as is, which the Kafka admin API treats as
     * cancelling the reassignment for that partition.
     */
    @Override
    public AlterPartitionReassignmentsResult alterPartitionReassignments(final Map<TopicPartition, Optional<NewPartitionReassignment>> reassignments, final AlterPartitionReassignmentsOptions options) {
        return this.delegate.alterPartitionReassignments(reassignments, options);
    }

    /**
     * An empty Optional is forwarded unchanged, which the Kafka admin API reads as listing
     * reassignments for every partition.
     */
    @Override
    public ListPartitionReassignmentsResult listPartitionReassignments(final Optional<Set<TopicPartition>> partitions, final ListPartitionReassignmentsOptions options) {
        return this.delegate.listPartitionReassignments(partitions, options);
    }

    @Override
    public RemoveMembersFromConsumerGroupResult removeMembersFromConsumerGroup(final String groupId, final RemoveMembersFromConsumerGroupOptions options) {
        return this.delegate.removeMembersFromConsumerGroup(groupId, options);
    }

    @Override
    public AlterConsumerGroupOffsetsResult alterConsumerGroupOffsets(final String groupId, final Map<TopicPartition, OffsetAndMetadata> offsets, final AlterConsumerGroupOffsetsOptions options) {
        return this.delegate.alterConsumerGroupOffsets(groupId, offsets, options);
    }

    /**
     * Each partition's offset spec is passed through; no defaulting happens here.
     */
    @Override
    public ListOffsetsResult listOffsets(final Map<TopicPartition, OffsetSpec> topicPartitionOffsets, final ListOffsetsOptions options) {
        return this.delegate.listOffsets(topicPartitionOffsets, options);
    }

    /**
     * Quota filters and options are forwarded without inspection.
     */
    @Override
    public DescribeClientQuotasResult describeClientQuotas(final ClientQuotaFilter filter, final DescribeClientQuotasOptions options) {
        return this.delegate.describeClientQuotas(filter, options);
    }

    /**
     * Quota alterations are forwarded in the caller's collection order.
     */
    @Override
    public AlterClientQuotasResult alterClientQuotas(final Collection<ClientQuotaAlteration> entries, final AlterClientQuotasOptions options) {
        return this.delegate.alterClientQuotas(entries, options);
    }

    /**
     * Returns the current target's metrics map itself, not a copy made here; after a swap,
     * readings come from the new target.
     */
    @Override
    public Map<MetricName, ? extends Metric> metrics() {
        return this.delegate.metrics();
    }

    /**
     * Forwards the partition set as given to query replica status on the current target.
     */
    @Override
    public ReplicaStatusResult replicaStatus(final Set<TopicPartition> partitions, final ReplicaStatusOptions options) {
        return this.delegate.replicaStatus(partitions, options);
    }

    /**
     * The expected cluster id and broker id are forwarded with the ACLs; whether a mismatch is
     * rejected is up to the target.
     */
    @Override
    public CreateAclsResult createCentralizedAcls(Collection<AclBinding> acls, CreateAclsOptions options,
                                                  String expectedClusterId, int brokerId) {
        return this.delegate.createCentralizedAcls(acls, options, expectedClusterId, brokerId);
    }

    /**
     * Mirrors the centralized create call above: filters, options, cluster id and broker id all
     * pass through unchanged.
     */
    @Override
    public DeleteAclsResult deleteCentralizedAcls(Collection<AclBindingFilter> filters, DeleteAclsOptions options,
                                                  String expectedClusterId, int brokerId) {
        return this.delegate.deleteCentralizedAcls(filters, options, expectedClusterId, brokerId);
    }

    /**
     * The broker id list is forwarded in order and with any duplicates still in it.
     */
    @Override
    public RemoveBrokersResult removeBrokers(List<Integer> brokers, RemoveBrokersOptions options) {
        return this.delegate.removeBrokers(brokers, options);
    }

    /**
     * Reports removals as known to the current target only; removals started through an instance
     * since replaced are not visible here.
     */
    @Override
    public DescribeBrokerRemovalsResult describeBrokerRemovals(DescribeBrokerRemovalsOptions options) {
        return this.delegate.describeBrokerRemovals(options);
    }

    /**
     * New cluster links are forwarded as a collection, unchanged.
     */
    @Override
    public CreateClusterLinksResult createClusterLinks(
        final Collection<NewClusterLink> clusterLinks, final CreateClusterLinksOptions options) {
        return this.delegate.createClusterLinks(clusterLinks, options);
    }

    @Override
    public ListClusterLinksResult listClusterLinks(final ListClusterLinksOptions options) {
        return this.delegate.listClusterLinks(options);
    }

    /**
     * Link names pass through as given, including any that do not exist.
     */
    @Override
    public DeleteClusterLinksResult deleteClusterLinks(
        final Collection<String> linkNames, final DeleteClusterLinksOptions options) {
        return this.delegate.deleteClusterLinks(linkNames, options);
    }

    /**
     * The mirror operations list keeps the caller's order when forwarded.
     */
    @Override
    public AlterMirrorsResult alterMirrors(List<AlterMirrorsRequest.Op> ops, AlterMirrorsOptions options) {
        return this.delegate.alterMirrors(ops, options);
    }

}
