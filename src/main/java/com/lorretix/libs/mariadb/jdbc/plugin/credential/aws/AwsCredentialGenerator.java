/*
 * Builds an RDS IAM authentication token once, in the constructor, from the optional accessKeyId,
 * secretKey and region options plus the target host, port and user name. getToken then pairs that
 * fixed token with the user name as a Credential and never regenerates it.
 */
package com.lorretix.libs.mariadb.jdbc.plugin.credential.aws;

import com.lorretix.libs.mariadb.jdbc.HostAddress;
import com.lorretix.libs.mariadb.jdbc.plugin.Credential;

import java.util.Properties;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.auth.credentials.DefaultCredentialsProvider;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.regions.providers.DefaultAwsRegionProviderChain;
import software.amazon.awssdk.services.rds.RdsUtilities;
import software.amazon.awssdk.services.rds.model.GenerateAuthenticationTokenRequest;

/** AWS IAM credential generator */
public class AwsCredentialGenerator {

  private final String authenticationToken;

  private final String userName;

  public AwsCredentialGenerator(
      Properties nonMappedOptions, String userName, HostAddress hostAddress) {

    this.userName = userName;
    String accessKeyId = nonMappedOptions.getProperty("accessKeyId");
    String secretKey = nonMappedOptions.getProperty("secretKey");
    String region = nonMappedOptions.getProperty("region");

    // Static keys apply only when both accessKeyId and secretKey are set; if either one is
    // missing, the SDK default credentials provider is built instead.
    AwsCredentialsProvider credential =
        accessKeyId != null && secretKey != null
            ? StaticCredentialsProvider.create(AwsBasicCredentials.create(accessKeyId, secretKey))
            : DefaultCredentialsProvider.builder().build();

    // A region option takes precedence; without one, the SDK default region provider chain
    // resolves the region.
    RdsUtilities utilities =
        RdsUtilities.builder()
            .credentialsProvider(credential)
            .region(region != null ? Region.of(region) : new DefaultAwsRegionProviderChain().getRegion())
            .build();

    authenticationToken =
        utilities.generateAuthenticationToken(
            (GenerateAuthenticationTokenRequest.Builder builder) ->
                builder
                    .username(userName)
                    .hostname(hostAddress.host)
                    .port(hostAddress.port)
                    .credentialsProvider(credential));
  }

  /**
   * Each call wraps the same token built at construction in a new Credential.
   */
  public Credential getToken() {
    return new Credential(userName, authenticationToken);
  }
}
