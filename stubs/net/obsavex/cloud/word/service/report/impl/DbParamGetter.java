// Stand-in for the platform's query parameter source: answers the :NAME parameters that QViewParams lacks.
package net.obsavex.cloud.word.service.report.impl;

public interface DbParamGetter {

    Object get(String parameterName);
}
