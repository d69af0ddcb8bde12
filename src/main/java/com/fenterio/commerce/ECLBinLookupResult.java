package com.fenterio.commerce;

/**
 * What a BIN lookup found out about a card. A new instance is the empty result: not an HSA card.
 */
public class ECLBinLookupResult {
    private boolean hsaCard;

    public boolean isHsaCard() {
        return hsaCard;
    }

    public void setHsaCard(boolean hsaCard) {
        this.hsaCard = hsaCard;
    }
}
