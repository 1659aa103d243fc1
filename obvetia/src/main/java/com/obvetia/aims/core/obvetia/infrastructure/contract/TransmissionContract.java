/*
 * Builds the outbound message that carries jobs to one access point. The nested Builder collects
 * MAC contracts keyed by job number. build() then turns each job's set into a JobContract and
 * files it under the list for the message type or, for assignments, the content type, setting that
 * type's bit in contentMap. Jackson leaves empty lists out of the JSON, and the builder estimates
 * the payload size from that serialized text.
 */
package com.obvetia.aims.core.obvetia.infrastructure.contract;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonInclude.Include;
import com.obvetia.aims.core.entity.Content.ContentType;
import com.obvetia.aims.core.entity.EndDevice.EndDeviceType.Category;
import com.obvetia.aims.core.entity.messaging.AimsCoreMessage.MessageType;
import com.obvetia.aims.core.entity.util.AimsCoreObjectMapper;
import com.obvetia.aims.core.infrastructure.contract.OutboundContract;
import com.obvetia.aims.core.infrastructure.integration.GenerationContentMessage;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import lombok.Getter;
import lombok.Setter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.unit.DataSize;

@Getter
@Setter
@JsonInclude(Include.NON_EMPTY)
public final class TransmissionContract extends OutboundContract {

	private static final Logger log = LoggerFactory.getLogger(TransmissionContract.class);

	private long txSeq;
	/**
	 * Bit field of the content types present among the assigned jobs; only the builder's ASSIGN
	 * branch sets bits in it.
	 */
	private int contentMap;
	private Collection<JobContract> image = new ArrayList<>();
	private Collection<JobContract> segment = new ArrayList<>();
	private Collection<JobContract> multiseg = new ArrayList<>();
	private Collection<JobContract> schedule = new ArrayList<>();
	private Collection<JobContract> repeatableSchedule = new ArrayList<>();
	private Collection<JobContract> nfc = new ArrayList<>();
	private Collection<JobContract> unassign = new ArrayList<>();
	private Collection<JobContract> delete = new ArrayList<>();

	/**
	 * Kept out of the serialized JSON; toString reports it together with txSeq and dataSize.
	 */
	@JsonIgnore
	private MessageType messageType;
	@JsonIgnore
	private DataSize dataSize;

	@Override
	public String toString() {
		return "(transmissionSequence=" + txSeq + ", dataSize=" + dataSize + ", messageType=" + messageType + ")";
	}

	public static Builder builder(AimsCoreObjectMapper objectMapper) {
		return new Builder(objectMapper);
	}

	@JsonInclude(Include.NON_EMPTY)
	public static class JobContract implements Serializable {

		private String jobNum;
		private long jobNumInt;
		@Setter
		private int tagCategory;
		@Setter
		private Collection<MacContract> macList = new ArrayList<>();

		/**
		 * Stores the number twice, as given and as uppercase hex text: 255 gives "FF", and -1
		 * gives sixteen F characters because negatives print in two's complement.
		 */
		public void setJobNumber(long jobNumber) {
			this.jobNumInt = jobNumber;
			this.jobNum = Long.toHexString(jobNumber).toUpperCase();
		}

		public String getJobNum() {
			return jobNum;
		}

		public long getJobNumInt() {
			return jobNumInt;
		}

		public int getTagCategory() {
			return tagCategory;
		}

		public Collection<MacContract> getMacList() {
			return macList;
		}

	}

	public static class Builder {

		private final AimsCoreObjectMapper objectMapper;
		private long accessPointId;
		private Category category;
		private MessageType messageType;
		/**
		 * Maps each job number to the distinct MAC contracts for that job; the concurrent map lets
		 * addMacContract be called from several threads.
		 */
		private final Map<Long, Set<MacContract>> macContractsMap = new ConcurrentHashMap<>();
		private Collection<GenerationContentMessage> generationContentMessages;
		private long transmissionSequence;

		private Builder(AimsCoreObjectMapper objectMapper) {
			this.objectMapper = objectMapper;
		}

		public Builder generationContentMessages(Collection<GenerationContentMessage> generationContentMessages) {
			this.generationContentMessages = generationContentMessages;
			return this;
		}

		public Builder accessPointId(long accessPointId) {
			this.accessPointId = accessPointId;
			return this;
		}

		public Builder transmissionSequence(long transmissionSequence) {
			this.transmissionSequence = transmissionSequence;
			return this;
		}

		public Builder category(Category category) {
			this.category = category;
			return this;
		}

		public Builder messageType(MessageType messageType) {
			this.messageType = messageType;
			return this;
		}

		/**
		 * compute runs atomically per key, so creating a new job's set and adding to it happen
		 * without lost updates; an equal MacContract added twice collapses into one entry.
		 */
		public void addMacContract(long jobNumber, MacContract macContract) {
			macContractsMap.compute(jobNumber, (key, value) -> generateMacContracts(value, macContract));
		}

		public TransmissionContract build() {
			// Nothing was added, so no contract is produced and the caller receives null.
			if (macContractsMap.isEmpty()) {
				return null;
			}

			TransmissionContract contract = new TransmissionContract();
			contract.setMessageType(messageType);
			contract.setTxSeq(transmissionSequence);

			macContractsMap.forEach((jobNumber, macContracts) -> {
				Collection<JobContract> collection = switch (messageType) {
				case ASSIGN -> {
					// Only the first MAC contract's content type chooses the list; the set is a
					// HashSet, so if one job mixes content types, which one wins is not fixed.
					ContentType contentType = macContracts.iterator().next().getContentType();
					// mark this content type in the contract's content map bit field
					BitSet bitSet = BitSet.valueOf(new long[]{ contract.getContentMap() });
					// If contentMap is 1 and this type's index is 2, the bits become {0, 2} and
					// contentMap becomes 5; the int cast keeps only bits 0 to 31.
					bitSet.set(contentType.getContentMap());
					contract.setContentMap((int) bitSet.toLongArray()[0]);

					yield switch (contentType) {
					// DEFAULT yields no list, so the Optional below adds such jobs nowhere and
					// they are dropped.
					case DEFAULT -> null;
					case IMAGE -> contract.getImage();
					case SEGMENT -> contract.getSegment();
					case MULTI_SEGMENT -> contract.getMultiseg();
					case SCHEDULE -> contract.getSchedule();
					case REPEATABLE_SCHEDULE -> contract.getRepeatableSchedule();
					case NFC -> contract.getNfc();
					};
				}
				case UNASSIGN -> contract.getUnassign();
				case DELETE -> contract.getDelete();
				};

				Optional.ofNullable(collection).ifPresent(jobContracts -> jobContracts
						.add(generateJobContract(jobNumber, category, macContracts)));
			});
			// Emptied after use so that a reused builder starts fresh, and a second build() call
			// with no new additions returns null.
			macContractsMap.clear();

			// estimated size: two bytes per character of the serialized contract
			contract.setDataSize(DataSize.ofBytes(objectMapper.writeValueAsString(contract).length() * 2L));

			// Goes through toString, so only the sequence, the estimated size and the message type
			// appear in the log.
			log.info("TransmissionContract{} for AccessPoint(id={})", contract, accessPointId);

			return contract;
		}

		private Set<MacContract> generateMacContracts(Set<MacContract> macContracts, MacContract macContract) {
			if (macContracts == null) {
				macContracts = new HashSet<>();
			}
			macContracts.add(macContract);
			return macContracts;
		}

		/**
		 * Every job receives the builder's single category, so all jobs in one contract share one
		 * tag category.
		 */
		private JobContract generateJobContract(long jobNumber, Category category,
				Collection<MacContract> macContracts) {
			JobContract jobContract = new JobContract();
			jobContract.setJobNumber(jobNumber);
			jobContract.setTagCategory(category.getValue());
			jobContract.setMacList(macContracts);
			return jobContract;
		}

		public Collection<GenerationContentMessage> getGenerationContentMessages() {
			return generationContentMessages;
		}

		public long getTransmissionSequence() {
			return transmissionSequence;
		}

	}

}
