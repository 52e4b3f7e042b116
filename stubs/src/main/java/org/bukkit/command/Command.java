// Stand-in for the Paper server API, for running SyteRel without a server.
package org.bukkit.command;

public abstract class Command {}
