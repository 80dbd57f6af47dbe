/*
 * Startup data extended with the list of wrapped object records. One constructor builds on a base
 * instance and stores the given list by reference. The other passes another extended instance to
 * FieldCopier.copyFields together with this class.
 */
package pl.cysavo.pda.android.shared.data;

import java.util.ArrayList;

import pl.garbevio.m.comboclientmobile.model.ClientStartupData;
import pl.garbevio.m.comboclientmobile.tools.FieldCopier;

public class ClientStartupDataExtended extends ClientStartupData {
	public ArrayList<ClientObjDataExtended> ObjDataList;

	public ClientStartupDataExtended(ClientStartupData clientStartupData, ArrayList<ClientObjDataExtended> objList) {
		super(clientStartupData);

		this.ObjDataList = objList;
	}

	public ClientStartupDataExtended(ClientStartupDataExtended clientStartupDataExtended) {
		FieldCopier.copyFields(clientStartupDataExtended, this, ClientStartupDataExtended.class);
	}
}
