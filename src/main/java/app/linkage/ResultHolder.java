package app.linkage;

public interface ResultHolder extends ResultReceiver {

    ProxyHandler getResult();

    @Override
    void setResult(ProxyHandler result);
}
