/*
 * Holds a single string that Gson fills from the card's metadata object; it has no other logic.
 */
package me.twig.twigme.models;

/**
 * Server metadata of a card (JSON key cardMetaModel); status is e.g. "locked".
 */
public class CardMetaModel {
    private String status;

    public String getStatus() { return status; }
    public void setStatus(String status) { this.status = status; }
}
