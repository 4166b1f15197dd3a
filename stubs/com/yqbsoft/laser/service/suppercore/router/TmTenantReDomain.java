package com.yqbsoft.laser.service.suppercore.router;

import java.util.Date;

import lombok.Data;

/** Stand-in for the maker's tenant record as the cache holds it: only the licence's end date is read. */
@Data
public class TmTenantReDomain {

	private Date tenantEdate;
}
