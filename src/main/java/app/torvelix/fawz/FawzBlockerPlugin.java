package app.torvelix.fawz;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

/** The blocker plugin MainActivity registers. It declares no methods. */
@CapacitorPlugin(name = "FawzBlocker")
public class FawzBlockerPlugin extends Plugin {}
