// Stand-in for the Sodium Options API's OptionGUIConstruction: listeners add pages while Sodium builds its video settings.
package toni.sodiumoptionsapi.api;

import java.util.List;

import me.jellysquid.mods.sodium.client.gui.options.OptionPage;
import net.fabricmc.fabric.api.event.Event;

public interface OptionGUIConstruction {
	Event<OptionGUIConstruction> EVENT = new Event<>();

	void onGroupConstruction(List<OptionPage> pages);
}
