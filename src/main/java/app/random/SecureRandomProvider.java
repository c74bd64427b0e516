/*
 * Gives out the calling thread's ThreadLocalRandom as the provider's Random, so each thread gets
 * its own generator.
 */
package app.random;

import randombase.RandomProvider;

import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

public final class SecureRandomProvider extends RandomProvider {
    
    @Override
    public final Random getRandom() {
        ThreadLocalRandom random = ThreadLocalRandom.current();
        return random;
    }
    
}
