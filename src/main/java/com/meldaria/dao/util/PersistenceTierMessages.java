package com.meldaria.dao.util;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Usar para gerenciar erros por thread.
 * Quando for adicionar uma mensagem deve delegar essa tarefa para esse Objeto, ele ira guarda-la de acordo com a Thread que realizou essa chamada.
 * Quando for necessario organizar os erros todos, deve se chamar apenas o metodo popMessages, esse metodo ira devolver todos os erros gerados por uma unica Thread.
 */
public class PersistenceTierMessages {

    /**
     * Holds one message list per thread, so threads never see each other's messages.
     */
    private ThreadLocal threadLocal = new ThreadLocal();
    private static PersistenceTierMessages singletonInstance;

    //Classe para ser utilizado como Singleton
    private PersistenceTierMessages() {
    }

    /**
     * Created on the first call; every later call returns that same instance.
     */
    public static synchronized PersistenceTierMessages getSingleton() {
        if (singletonInstance == null) {
            singletonInstance = new PersistenceTierMessages();
        }

        return singletonInstance;
    }

    /**
     * Adiciona uma mensagem a lista de mensagens de uma determinada Thread. Se esta for a primeira mensagem entao uma nova lista sera criada para essa Thread.
     */
    public void pushMessage(String msg) {
        //Se for null indica que e a primeira adicao, entao inicializa o ArrayList e coloca no thread local
        Collection msgs = (Collection) threadLocal.get();
        if (msgs == null) {
            msgs = new ArrayList();
        }

        msgs.add(msg);
        // Stores the list back so that the list created on a thread's first push is kept.
        threadLocal.set(msgs);
    }

    /**
     * Retorna todos os erros gerados por uma Thread. Ao executar este metodo as mensagens ja retornam limpas do Objeto. Assim se voltar a executar para a mesma Thread sera retornado uma lista vazia.
     */
    public Collection popMessages() {
        // The caller gets the stored list itself, not a copy; later pushes start a new list.
        Collection msgs = (Collection) threadLocal.get();
        threadLocal.set(null);  //libera thread Local
        return msgs != null ? msgs : new ArrayList();  // se for null, retorna a colecao vazia
    }


}
