package com.mojang.authlib;

import java.util.UUID;

/** Test-only stand-in with the name and constructor of authlib's profile, for NetworkManagerBridge. */
public record GameProfile(UUID id, String name) {}
