/*
 * An abstract Application base with no members of its own that requires subclasses to supply
 * ClientDataManager's client settings.
 */
package pl.cysavo.pda.android.shared.base;

import android.app.Application;

import pl.cysavo.pda.android.shared.client.ClientDataManager;

public abstract class SharedApplication extends Application implements ClientDataManager.ClientSettingsProvider {
}
