package com.evmevel.client;

public class HousingTextureList {
    public static final class Option {
    }
}

