/*
 * Represents POA policies as small local objects that hold a policy type id and an int enum value.
 * The static factory create maps a type id to the matching subclass, and copy goes back through
 * that factory. Each subclass turns its stored int into its typed enum only when value() is
 * called, through the enum's from_int. destroy does nothing, since a policy holds only its two
 * ints.
 */
package com.ibm.rmi.poa;

import org.omg.CORBA.Policy;
import org.omg.PortableServer.*;

/**
 * The POA policies made by the create_*_policy operations: one class a policy type, each
 * holding the int value of its enum.
 */
public abstract class PolicyImpl extends org.omg.CORBA.LocalObject implements Policy {

	/**
	 * The policy type id fixed by each subclass constructor and returned by policy_type.
	 */
	final int type;

	/**
	 * The raw enum int, not range-checked here; it is only converted when the subclass's value()
	 * passes it to from_int.
	 */
	final int value;

	PolicyImpl(int type, int value) {
		this.type = type;
		this.value = value;
	}

	public int policy_type() {
		return type;
	}

	public Policy copy() {
		// Rebuilding through create gives a new object of the same subclass with the same type and
		// value, and nothing is shared because both fields are ints.
		return create(type, value);
	}

	public void destroy() {
	}

	/** A policy of one of the seven POA policy types (THREAD_POLICY_ID .. REQUEST_PROCESSING_POLICY_ID). */
	static PolicyImpl create(int type, int value) {
		// Callers must pass one of the seven POA policy ids: any other id falls to default, so
		// create(99, 0) returns a RequestProcessing whose policy_type is
		// REQUEST_PROCESSING_POLICY_ID, not 99.
		switch (type) {
		case THREAD_POLICY_ID.value:
			return new ThreadModel(value);
		case LIFESPAN_POLICY_ID.value:
			return new Lifespan(value);
		case ID_UNIQUENESS_POLICY_ID.value:
			return new IdUniqueness(value);
		case ID_ASSIGNMENT_POLICY_ID.value:
			return new IdAssignment(value);
		case IMPLICIT_ACTIVATION_POLICY_ID.value:
			return new ImplicitActivation(value);
		case SERVANT_RETENTION_POLICY_ID.value:
			return new ServantRetention(value);
		default:
			return new RequestProcessing(value);
		}
	}

	static final class ThreadModel extends PolicyImpl implements ThreadPolicy {
		ThreadModel(int v) {
			super(THREAD_POLICY_ID.value, v);
		}

		/**
		 * Every subclass follows this pattern: the stored int becomes the policy's own enum type.
		 */
		public ThreadPolicyValue value() {
			return ThreadPolicyValue.from_int(value);
		}
	}

	static final class Lifespan extends PolicyImpl implements LifespanPolicy {
		Lifespan(int v) {
			super(LIFESPAN_POLICY_ID.value, v);
		}

		public LifespanPolicyValue value() {
			return LifespanPolicyValue.from_int(value);
		}
	}

	static final class IdUniqueness extends PolicyImpl implements IdUniquenessPolicy {
		IdUniqueness(int v) {
			super(ID_UNIQUENESS_POLICY_ID.value, v);
		}

		public IdUniquenessPolicyValue value() {
			return IdUniquenessPolicyValue.from_int(value);
		}
	}

	static final class IdAssignment extends PolicyImpl implements IdAssignmentPolicy {
		IdAssignment(int v) {
			super(ID_ASSIGNMENT_POLICY_ID.value, v);
		}

		public IdAssignmentPolicyValue value() {
			return IdAssignmentPolicyValue.from_int(value);
		}
	}

	static final class ImplicitActivation extends PolicyImpl implements ImplicitActivationPolicy {
		ImplicitActivation(int v) {
			super(IMPLICIT_ACTIVATION_POLICY_ID.value, v);
		}

		public ImplicitActivationPolicyValue value() {
			return ImplicitActivationPolicyValue.from_int(value);
		}
	}

	static final class ServantRetention extends PolicyImpl implements ServantRetentionPolicy {
		ServantRetention(int v) {
			super(SERVANT_RETENTION_POLICY_ID.value, v);
		}

		public ServantRetentionPolicyValue value() {
			return ServantRetentionPolicyValue.from_int(value);
		}
	}

	static final class RequestProcessing extends PolicyImpl implements RequestProcessingPolicy {
		RequestProcessing(int v) {
			super(REQUEST_PROCESSING_POLICY_ID.value, v);
		}

		public RequestProcessingPolicyValue value() {
			return RequestProcessingPolicyValue.from_int(value);
		}
	}
}
