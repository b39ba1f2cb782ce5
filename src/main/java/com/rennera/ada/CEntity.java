package com.rennera.ada;

/**
 * Entity base for classes that are also exchanged as JSON; it persists like any entity.
 */
public class CEntity extends Entity {
}
