/*
 * Named list type for ClientObjData entries, adding no members.
 */
package pl.cysavo.pda.android.alttaxishared.data;

import java.util.ArrayList;

import pl.garbevio.m.comboclientmobile.model.ClientObjData;

public class ClientObjList extends ArrayList<ClientObjData>
{
}
