/*
 * Contract for entities that return their data as a GenericVO.
 */
package com.meldaria.dao;

import com.meldaria.dao.client.vo.GenericVO;

import java.rmi.RemoteException;

public interface GenericBMP {
    public GenericVO getValueObject() throws RemoteException;
}
