package com.meldaria.dao;

import com.meldaria.dao.client.vo.GenericVO;

import java.rmi.RemoteException;

/**
 * Adds writing back a value object to the read-only GenericBMP contract.
 */
public interface GenericBMPUpdateable extends GenericBMP {
    /**
     * Atualiza os dados a partir do value object informado.<br>
     * Caso haja risco de perda de mudanças, lança DAOSyncException.
     */
    public void setValueObject(GenericVO vo) throws RemoteException, DAOSyncException;
}
