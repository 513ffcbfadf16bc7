package com.ibm.rmi.corba;

/**
 * Creates TypeCodes and caches complex ones under their repository id.
 */
public interface TypeCodeFactory {

	void setTypeCode(String id, TypeCodeImpl tc);

	TypeCodeImpl getTypeCode(String id);
}
