/*
 * Gives a type a read-only numeric id as a Long.
 */
package de.velvetec.music.model

interface Identifiable {
    val id: Long
}
