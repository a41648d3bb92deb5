package com.rensanix.rsmt.agent.transformers;

import com.rensanix.rsmt.agent.ITransformer;

/**
 * Class consolidating common functionality shared across transformers
 * @see ITransformer
 */
public abstract class TransformerBase implements ITransformer {

}
