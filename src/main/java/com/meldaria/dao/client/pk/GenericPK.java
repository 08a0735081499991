/*
 * Marker type for primary keys; it only requires serializability.
 */
package com.meldaria.dao.client.pk;

import java.io.Serializable;

public interface GenericPK extends Serializable {
}
