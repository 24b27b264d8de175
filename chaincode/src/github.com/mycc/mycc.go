// Placeholder source of the chaincode "mycc" that InstallChaincode packages. The Fabric stand-in
// in stubs/ runs no chaincode containers and answers for this chaincode itself.
package main

func main() {}
