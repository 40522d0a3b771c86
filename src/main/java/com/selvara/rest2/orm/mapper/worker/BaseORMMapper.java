/*
 * Abstract BasicMapper base for ORM mappers: it defines an extras key and makes subclasses name
 * their entity.
 */
package com.selvara.rest2.orm.mapper.worker;

import com.selvara.rest2.resourceprocessor.mapper.worker.BasicMapper;

public abstract class BaseORMMapper extends BasicMapper {
	
	public static final String EXTRAS_PSC = "com.selvara.BaseORMMapper.EXTRAS_PSC";
	
	protected abstract String getEntityName();

}
